package emailapp.protocol;

final class TrieNode {

    char ch;

    // Offset inside the token where a collapsed leaf continues matching, or -1
    int startPos;

    // Index of the token that ends at this node, or -1
    int pageIndex;

    TrieNode[] buckets;

    int bucketCount;

    TrieNode next; 

    final WbxmlCodec owner;

    private TrieNode(WbxmlCodec owner, byte marker) {
        this.owner = owner;
        startPos = -1;
        pageIndex = -1;
    }

    TrieNode(WbxmlCodec owner) {
        this(owner, (byte) 0);
    }

    int hashIndex(char key) {
        // A char is never negative, so the result lies in 0..bucketCount-1; bucketCount must be
        // nonzero.
        return key % bucketCount < 0 ? -(key % bucketCount) : key % bucketCount;
    }

    /**
     * Callers check that buckets is non-null first; children sharing a bucket chain through next.
     */
    TrieNode find(char key) {
        TrieNode t = buckets[hashIndex(key)];
        while (t != null) {
            if (t.ch == key) {
                return t;
            }
            t = t.next;
        }
        return null;
    }
}
