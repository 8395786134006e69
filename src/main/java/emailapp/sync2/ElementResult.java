/*
 * Carries found element text and the offset where the next search resumes.
 */
package emailapp.sync2;

//表示查找XML字符串中的内容
public final class ElementResult {
    public String text;

    /**
     * 解析offset
     */
    public int offset;

    public ElementResult() {
        this.offset = 0;
    }
}
