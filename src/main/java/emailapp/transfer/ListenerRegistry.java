package emailapp.transfer;

import emailapp.sync.MailboxSync;

/**
 * The open mailbox sessions (a null slot is free) and the transfer queue they share.
 */
public final class ListenerRegistry {
    public MailboxSync[] slots = new MailboxSync[4];
    public TransferManager queue;

    public ListenerRegistry() {
        this.queue = TransferManager.getInstance(this);
    }

    public final synchronized void removeListener(MailboxSync session) {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] == session) {
                this.slots[i] = null;
            }
        }
    }
}
