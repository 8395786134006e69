/*
 * Plain holder for one parameter: a short id, a string value and a short kind.
 */
package emailapp.protocol;

public final class ParamItem {

    public short id;

    public String value;

    public short kind;

    public ParamItem(ParamTable table, short id, String value, short kind) {
        this.id = id;
        this.value = value;
        this.kind = kind;
    }
}
