package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;

public class ContactUtil
{
    /**
     * Returns the name of the client.
     * 
     * @return The name of the client, or an empty string if it cannot be read
     */
    public static String getClient()
    {
        String client = "";

        try
        {
            client = DELoader2.getData().getClient();
        }

        catch (Exception ignored)
        {
            // fall back to the empty client name
        }

        return client;
    }

}
