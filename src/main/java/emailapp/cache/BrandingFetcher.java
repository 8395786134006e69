package emailapp.cache;

import emailapp.cache2.ConditionalRequest;
import emailapp.cache2.EntryStore;
import emailapp.display.MainController;
import emailapp.message.BaseMessage;
import emailapp.multipart.HttpResponse;
import emailapp.prefs.AccountManager;
import emailapp.transfer.RequestInfo;
import emailapp.transfer.ResponseHandler;
import emailapp.transfer.ResultCallback;
import emailapp.util.EmailUtils;

//Handles branding update downloads
public final class BrandingFetcher implements ResultCallback, ResponseHandler
{
    //Main UI controller
    private MainController mainController;

    public BrandingFetcher(MainController controller) 
    {
        this.mainController = controller;
    }

    /**
     * Queues branding update request.
     * Switches to the given plan first, if one is given.
     */
    public final boolean requestBranding(byte priority, byte flags, String[] assets, String plan)
    {
        //Check for ready resources
        if (AccountManager.resourcesReady)
        {
            //Check for plan switch
            if (!EmailUtils.isEmpty(plan))
            {
                //Setup new plan cache
                ResourceCache.instance.switchAccount(plan);

                //Update validation status
                AccountManager.setGlobalFlag((short) 26, true);

                //Save setup state
                AccountManager.saveIfDirty();
            }

            //Queue branding check
            if (BrandingCache.instance.isExpired("operator branding"))
            {
                // The ByteValue 1 travels with the request, and onComplete runs its validation
                // branch only for that value.
                return BrandingCache.instance.submitBrandingRequest("operator branding", assets, this, this, (byte)1, new ByteValue((byte)1), plan);
            }
        }

        // False when resources are not ready or branding is still fresh.
        return false;
    }

    //Forwards messages to UI
    public final void deliver(String queueId, int result, BaseMessage payload, Object id, boolean encrypted)
    {
        this.mainController.deliver(queueId, result, payload, id, encrypted);
    }

    /**
     * Processes branding download response.
     * Validates resources and updates UI.
     */
    public final void onComplete(int result, String status, BaseMessage payload, Object context, RequestInfo info)
    {
        ByteValue flag = (ByteValue)context;
        HttpResponse response = (EntryStore) payload;

        // A null context skips everything, including the save.
        if (flag != null)
        {
            //Check completion type
            if (flag.value == 1)
            {
                //Validate resources
                boolean valid = ResourceCache.instance.commit();

                //Get request params
                ConditionalRequest request = (ConditionalRequest)info.attachments[0];

                //Handle success response
                if (request.keepAlive)
                {
                    //Mark as validated
                    AccountManager.setGlobalFlag((short) 26, true);

                    // Success needs a committed cache or a 304 or 200 status. Otherwise the plan
                    // flips between basic and premium, so the next request tries the other one.
                    if (valid || response.statusCode == 304 || response.statusCode == 200)
                    {
                        //Set success state
                        AccountManager.setGlobalInt((short) 41, 169);
                    }
                    else
                    {
                        //Set failure state
                        AccountManager.setGlobalInt((short) 41, 170);

                        //Switch to the other plan
                        if("basic".equals(ResourceCache.instance.getPlan()))
                        {
                            ResourceCache.instance.switchAccount("premium");
                        }
                        else
                        {
                            ResourceCache.instance.switchAccount("basic");
                        }
                    }
                }

                //Update setup state
                this.mainController.showHome();
            }

            //Update validation count
            AccountManager.setGlobalInt((short) 34, 1);

            //Save setup state
            AccountManager.saveIfDirty();
        }
    }
}
