/*
 * Mutable holder pairing a count and a label with an ItemInfo detail.
 */
package emailapp.display;

final class ItemRecord {
    public int count;
    public String label;
    public ItemInfo detail;

    ItemRecord(MailboxController owner) {
    }
}
