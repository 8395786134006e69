/*
 * Record of a cache directory's index, path, client and operator identifiers, where only
 * operatorId may be reassigned after construction.
 */
package emailapp.cache;

public final class CdsRecord {

    final int index;
    public final String path;
    final String clientId;
    final String alias;
    public String operatorId;

    public CdsRecord(final int index, final String path, final String operatorId,
                     final String clientId, final String countryId) {
        this.index = index;
        this.path = path;
        this.clientId = clientId;
        this.operatorId = operatorId;
        this.alias = null;
    }
}
