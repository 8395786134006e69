package emailapp.cache;

import emailapp.cache2.CacheHeader;
import emailapp.cache2.ConditionalRequest;
import emailapp.cache2.EntryStore;
import emailapp.cache2.StoredItem;
import emailapp.message.BaseMessage;
import emailapp.transfer.RequestInfo;
import emailapp.transfer.ResponseHandler;
import emailapp.transfer.ResultCallback;
import emailapp.transfer.TransferManager;
import emailapp.util.EmailUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
     * Validates cached branding resources against the server.
     * Tracks pending validation requests and forwards their results.
     */
public final class BrandingCache implements ResultCallback, ResponseHandler
{
    public static BrandingCache instance;

    //Cache of resources by alias and filename
    public final Hashtable byAlias;
    /**
     * replaceEntries and submitBrandingRequest lock on byName to guard both maps.
     */
    public final Hashtable byName;

    //Authentication
    private String account;
    private final String clientId;
    private String[] hosts;

    //Service URL
    private String baseUrl;

    //Network
    public TransferManager transport;

    //Cache settings
    public long ttl;
    private long maxAge;
    private final long minTtl;
    private final long maxTtl;

    //Request tracking
    public final Hashtable pendingRequests;
    private int requestCounter = 0;

    public BrandingCache(
            String baseUrl,
            String account,
            String clientId,
            long ttl,
            long maxAge,
            long minTtl,
            long maxTtl)
    {
        //Initialize tracking
        this.byAlias = new Hashtable();
        this.byName = new Hashtable();
        this.pendingRequests = new Hashtable(5);

        //Account setup
        this.account = account;
        this.clientId = clientId;

        //Split URL components
        String[] urlParts = new String[3];
        EmailUtils.splitUrl(baseUrl, urlParts);
        this.hosts = urlParts;
        this.baseUrl = baseUrl;

        //Cache settings
        this.ttl = ttl;
        this.maxAge = maxAge;
        this.minTtl = minTtl;
        this.maxTtl = maxTtl;
    }

    /**
     * Replaces cached entries with new data.
     * Clears existing cache before adding new entries.
     */
    public final void replaceEntries(CdsRecord[] records)
    {
        //Clean active cache
        synchronized (this.byName)
        {
            this.byAlias.clear();
            this.byName.clear();
        }

        //Add fresh entries
        if (records != null)
        {
            // A null array leaves both maps empty. A later record with the same path or operatorId
            // replaces the earlier one.
            synchronized (this.byName)
            {
                for (int i = 0; i < records.length; i++)
                {
                    //Create pair for lookup
                    StringPair pair = new StringPair(records[i].path, records[i].operatorId);

                    //Store by alias
                    if (records[i].operatorId != null)
                    {
                        // Hashtable rejects null keys, so every record needs a path. A record
                        // without an operatorId can still be requested by name, but no validation
                        // item can match it, because responses are looked up by alias.
                        this.byAlias.put(records[i].operatorId, pair);
                    }

                    //Store by name
                    this.byName.put(records[i].path, pair);
                }
            }
        }
    }

    /**
     * Checks if a resource needs updating.
     * Compares age against the limit for the latest outcome.
     */
    public final boolean isExpired(String key)
    {
        //Determine age timestamp
        long age;

        //Allowed age
        long limit;

        //Check storage tiers
        ResourceCache cache;
        // Both stored values are read as millisecond timestamps, and the later one decides the
        // limit: a later secondary time uses the clamped ttl, otherwise maxAge applies, and a tie
        // goes to maxAge. Example: now 100000, later time 70000, limit 20000 gives age 30000, so
        // the resource is expired.
        if ((cache = ResourceCache.instance).getSecondarySize(key) > cache.getPrimarySize(key))
        {
            age = cache.getSecondarySize(key);

            //Keep the configured ttl within its bounds
            if (this.ttl < this.minTtl)
            {
                // With ttl 10000, minTtl 30000 and maxTtl 3600000 the limit becomes 30000.
                limit = this.minTtl;
            }
            else
            {
                if (this.ttl > maxTtl)
                {
                    limit = maxTtl;
                }
                else
                {
                    limit = this.ttl;
                }
            }
        }
        else
        {
            age = cache.getPrimarySize(key);
            limit = maxAge;
        }

        //Calculate staleness
        age = System.currentTimeMillis() - age;

        //Apply type timeout
        if (age > limit)
        {
            // The comparison is strict, so a resource exactly at its limit still counts as fresh.
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Delivers queued result to original caller.
     */
    public final void deliver(String transportId, int state, BaseMessage result, Object requestId, boolean secure)
    {
        Object entry;

        // Results whose key is no longer pending, for example one purged after 45 seconds, are
        // dropped silently.
        if (requestId != null 
            && (entry = pendingRequests.get(requestId)) != null 
            && ((PendingTask)entry).callback != null)
        {
            ((PendingTask)entry).callback.deliver(transportId, state, result, ((PendingTask)entry).payload, secure);
        }
    }

    /**
     * Processes server response for resource update.
     * Updates access timestamps and processes results.
     */
    public final void onComplete(int status, String notice, BaseMessage response, Object requestId, RequestInfo info)
    {
        //Set once the response has been fully applied
        boolean validationComplete = false;

        if (response != null && requestId != null && status == 1)
        {
            //Check status code
            EntryStore store;
            if ((store = (EntryStore)response).statusCode == 200)
            {
                //Initialize result lists
                Vector cached = new Vector();
                Vector reloaded = new Vector();
                Vector deleted = new Vector();

                // Check each key
                Enumeration keys = store.keys();
                // The flag starts true, so an empty store counts as complete and triggers an
                // update with three null arrays. An item with an unexpected status, or a key with
                // no item, stops the loop.
                validationComplete = true;
                while (keys.hasMoreElements())
                {
                    String name = (String) keys.nextElement();

                    StoredItem item;
                    if ((item = (StoredItem)store.entries.get(name)) != null)
                    {
                        if(item.size == 304)
                        {
                            StringPair pair304;
                            // An item whose key has no alias entry is skipped without failing the
                            // batch.
                            if((pair304 = (StringPair)byAlias.get(item.key)) != null)
                            {
                                //Still valid
                                cached.addElement(pair304.key);
                            }
                        }
                        else if(item.size == 200)
                        {
                            StringPair pair200;
                            if((pair200 = (StringPair)byAlias.get(item.key)) != null)
                            {
                                //Changed
                                reloaded.addElement(pair200.key);
                            }
                        }
                        else if(item.size == 404)
                        {
                            StringPair pair404;
                            if((pair404 = (StringPair)byAlias.get(item.key)) != null)
                            {
                                //Not found
                                deleted.addElement(pair404.key);
                            }
                        }
                        else
                        {
                            //Unexpected status
                            validationComplete = false;
                            break;
                        }
                    }
                    else
                    {
                        validationComplete = false;
                        break;
                    }
                }

                // The update is all-or-nothing. A single bad item leaves the cache untouched, and
                // the request is then stamped as failed below.
                if(validationComplete)
                {
                    // Convert vectors to arrays
                    String[] reloadedArray = null;
                    // An empty list becomes null rather than a zero-length array.
                    if (reloaded.size() > 0)
                    {
                        reloadedArray = new String[reloaded.size()];
                        int i = 0;

                        Enumeration items = reloaded.elements();
                        while (items.hasMoreElements()) {
                            reloadedArray[i++] = (String) items.nextElement();
                        }
                    }

                    String[] cachedArray = null;
                    if (cached.size() > 0)
                    {
                        cachedArray = new String[cached.size()];
                        int i = 0;

                        Enumeration items = cached.elements();
                        while (items.hasMoreElements()) {
                            cachedArray[i++] = (String) items.nextElement();
                        }
                    }

                    String[] deletedArray = null;
                    if (deleted.size() > 0 )
                    {
                        deletedArray = new String[deleted.size()];
                        deleted.copyInto(deletedArray);
                    }

                    //Update cache
                    ResourceCache.instance.update(reloadedArray, cachedArray, deletedArray);
                }
            }
            else
            {
                // A 304 for the whole request means every requested resource is unchanged, so all
                // header values are marked cached. Here the reloaded list is an empty array, not
                // null.
                if (store.statusCode == 304)
                { //Validate response attachment
                    // If the attachment is missing or of another type, the flag stays false and
                    // the request is recorded as failed.
                    if (info.attachments[0] != null && info.attachments[0] instanceof ConditionalRequest)
                    {
                        ConditionalRequest request = (ConditionalRequest)info.attachments[0];
                        //Collect all requested resources
                        String[] names = new String[request.headers.size()];
                        Enumeration items = request.headers.elements();
                        for (int k = 0; items.hasMoreElements(); k++) {
                            CacheHeader header = (CacheHeader) items.nextElement();
                            names[k] = header.value;
                        }

                        //Mark resource as valid
                        ResourceCache.instance.update(new String[0], names, null);

                        //Treat as successful validation
                        validationComplete = true;
                    }
                }
            }
        }

        //Clean completed request
        synchronized (pendingRequests)
        {
            Object entry;
            if ((entry = pendingRequests.get(requestId)) != null)
            {
                PendingTask task = (PendingTask)entry;
                long now = System.currentTimeMillis();

                //Record the outcome time of this check
                CdsStore storage = ResourceCache.instance.store;
                if (storage.currentDir != null && storage.index != null)
                {
                    DownloadStore index = storage.index;
                    // Slot 0 of each pair holds the time of a completed validation and slot 1 the
                    // time of a failed one. The new pair leaves the other slot null.
                    if (validationComplete)
                    {
                        if (index.downloadTimes.containsKey(task.key))
                        {
                            ((Long[]) index.downloadTimes.get(task.key))[0] = new Long(now);
                        }
                        else
                        {
                            index.downloadTimes.put(task.key, new Long[] {new Long(now), null});
                        }
                    }
                    else
                    {
                        if (index.downloadTimes.containsKey(task.key))
                        {
                            ((Long[]) index.downloadTimes.get(task.key))[1] = new Long(now);
                        }
                        else
                        {
                            index.downloadTimes.put(task.key, new Long[] {null, new Long(now)});
                        }
                    }

                    if (storage.dualWrite)
                    {
                        // The index is written to "cds.sys" only when dualWrite is set, and this
                        // happens while the pendingRequests lock is still held.
                        CdsStore.writeStore(CdsStore.joinPath(storage.currentDir, "cds.sys"), storage.index, false);
                    }
                }

                //Deliver result
                if (task.handler != null)
                {
                    // The handler receives the payload stored with the task in place of the
                    // transport's request key.
                    task.handler.onComplete(status, notice, response, task.payload, info);
                }
            }
            // The entry is removed whether or not the check succeeded. A later response under the
            // same key then finds no task, so it is neither stamped nor forwarded.
            pendingRequests.remove(requestId);
        }

        //Process changes
        ResourceCache.instance.loadIndex();
    }

    /**
     * Queues resource request with server.
     * Only requests resources known to the cache.
     */
    public final boolean submitBrandingRequest(
            String indexId,
            String[] names,
            ResultCallback handler,
            ResponseHandler callback,
            byte retries,
            Object requestId,
            String param)
    {
        //Verify transport
        if (this.transport != null )
        {
            //Use the given plan, else the current one
            boolean explicitPlan = !EmailUtils.isEmpty(param);
            // A non-empty param is used and flagged as explicit. Otherwise the current plan is
            // used, falling back to "premium".
            String plan = explicitPlan ? param : ResourceCache.instance.getPlan();
            if (plan == null)
            {
                plan = "premium";
            }

            //Create request container
            ConditionalRequest request = new ConditionalRequest(hosts, account, this.clientId, plan, explicitPlan);

            //Track pending validations
            synchronized (byName)
            {
                //Add entries for check
                for (int i = 0; i < names.length; i++)
                {
                    // Unknown names are skipped silently. If no name is known, the request is
                    // still sent with no headers.
                    if (byName.containsKey(names[i]))
                    {
                        //Create validation header
                        StringPair pair = (StringPair)byName.get(names[i]);

                        String hash = ResourceCache.instance.getString(names[i]);

                        // A resource with no stored hash is sent with "1" as its validator.
                        CacheHeader header = new CacheHeader("GET", pair.value,
                                hash == null ? "1" : hash);

                        //Queue for check
                        request.cacheEntries.put(header.value, header);
                        // Duplicate names share one cacheEntries slot, but each is appended to
                        // headers.
                        request.headers.addElement(header);
                    }
                }
            }

            //Get request slot
            int slot;
            synchronized (pendingRequests)
            {
                if (this.requestCounter >= 999)
                {
                    this.requestCounter = 1;
                }
                else
                {
                    this.requestCounter++;
                }
                slot = this.requestCounter;
            }

            String priorityParam = Integer.toString(slot);

            //Create request tracker
            Integer requestKey = new Integer(slot);

            //Build request info
            RequestInfo requestInfo;
            (requestInfo = new RequestInfo(new ConditionalRequest[] {request}, this, requestKey, priorityParam, this, null))
                    .state = 9;
            // This object is both callback and handler, so results return through deliver and
            // onComplete here, which find the task by requestKey.
            requestInfo.retryCount = retries;
            requestInfo.startTime = 20000L;
            requestInfo.endTime = 60000L;
            requestInfo.transport = 4;
            requestInfo.body = this.baseUrl;

            //Queue for processing
            synchronized (pendingRequests)
            {
                //Clean pending queue
                purgeExpired();

                //Store for collection
                this.pendingRequests.put(requestKey, new PendingTask(indexId, slot, requestId, callback, handler));
            }

            //Queue for execution
            this.transport.enqueue(requestInfo, true);

            // True only means the request was queued. The outcome arrives later through
            // onComplete.
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Stores the body of a 200 part as a new file of the current cache folder and registers it
     * under the resource's T_ key with its ETag, which update() later promotes. Other parts carry
     * no body and are left to onComplete.
     */
    public final void storePart(Object requestKey, StoredItem part, byte[] data)
    {
        StringPair pair;
        CdsStore store = ResourceCache.instance.store;
        if (part.size != 200 || data == null || store.currentDir == null || store.index == null
                || (pair = (StringPair) byAlias.get(part.key)) == null)
        {
            return;
        }

        String textKey = ResourceCache.textKey(pair.key);
        String[] old = store.index.getFileInfo(textKey);
        String fileName = old != null ? old[0] : Integer.toString(++store.index.fileIndex);
        if (CdsStore.writeFile(CdsStore.joinPath(store.currentDir, fileName), data))
        {
            store.index.putFile(textKey, fileName, part.path);
            synchronized (ResourceCache.instance.entries)
            {
                DataEntry entry;
                if ((entry = (DataEntry) ResourceCache.instance.entries.get(pair.key)) != null)
                {
                    entry.flags = ResourceCache.withFlag(entry.flags, (byte) 2, true);
                }
            }
        }
    }

    /**
     * Removes expired requests from queue.
     * Prevents memory leaks from stale requests.
     */
    private void purgeExpired() {
        // Java monitors are re-entrant, so calling this while submitBrandingRequest holds the lock
        // does not block.
        synchronized (this.pendingRequests) {
            // Collect expired keys
            Vector expiredKeys = new Vector(this.pendingRequests.size());

            // Find expired keys
            Enumeration keys = this.pendingRequests.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                PendingTask task = (PendingTask) this.pendingRequests.get(key);
                // Check if request is older than 45 seconds
                if (task.createdAt + 45000L <= System.currentTimeMillis()) {
                    expiredKeys.addElement(key);
                }
            }

            // Remove expired entries
            Enumeration expired = expiredKeys.elements();
            // Keys are collected first and removed in a second pass rather than while the table is
            // being enumerated.
            while (expired.hasMoreElements()) {
                this.pendingRequests.remove(expired.nextElement());
            }
        }
    }
}
