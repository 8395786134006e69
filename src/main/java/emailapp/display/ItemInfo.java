package emailapp.display;

/**
 * Detail of one list entry, held by ItemRecord.
 */
final class ItemInfo {
}
