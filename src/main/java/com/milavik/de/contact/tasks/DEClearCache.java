/*
 * Clears cached data. It empties the JobCache singleton, then walks the stored-data keys for
 * m_eus. Entries under FILECACHE: or XSLCACHE: keys are removed. Lists under LOADER: keys are
 * emptied but stay stored. Success returns code 0 with "Cache successfully cleared"; any Exception
 * returns 999 with its text.
 */
package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.de.JobCache;
import com.milavik.de.ReturnCode;
import com.milavik.deloader.DELoader2;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

public class DEClearCache extends ComponentBase {

    private static final long serialVersionUID = 1;

    static final String CLASS_NAME = "com.milavik.de.contact.tasks.DEClearCache"; //$NON-NLS-1$

    public DEClearCache() {
        super();
        m_strName = "DEClearCache"; //$NON-NLS-1$
    }

    public final ReturnCode execute(Element doc) {
        ReturnCode ret = new ReturnCode("DEClearCache"); //$NON-NLS-1$
        String exitMessage = "Success"; //$NON-NLS-1$
        int errorNo = 0;

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger()
                    .log(2, CLASS_NAME, "execute()", //$NON-NLS-1$
                            ""); //$NON-NLS-1$
        }

        try {
            JobCache.getSingleton().clear();

            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger()
                        .log(2, CLASS_NAME, "execute()", //$NON-NLS-1$
                                "DELoader2.storedDataIterator()"); //$NON-NLS-1$
            }
            // A null iterator skips the key walk, and the result is still success.
            Iterator ei = StorageUtils.storedDataIterator(m_eus);

            String keyName = null;

            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger()
                        .log(2, CLASS_NAME, "execute()", //$NON-NLS-1$
                                "DELoader2.storedDataIterator()"); //$NON-NLS-1$
            }

            if (ei != null) {
                while (ei.hasNext()) {
                    // Each key is cast to String; a key of another type throws, and the run
                    // reports 999.
                    keyName = (String)ei.next();

                    // Removing through the iterator keeps the walk valid while entries are taken
                    // out.
                    if (keyName.startsWith("FILECACHE:")) { //$NON-NLS-1$
                        ei.remove();
                    }

                    if (keyName.startsWith("XSLCACHE:")) { //$NON-NLS-1$
                        ei.remove();
                    }

                    // The list is cleared in place, so the LOADER: entry stays in the map and any
                    // code holding the same list sees it empty.
                    if (keyName.startsWith("LOADER:")) { //$NON-NLS-1$
                        ArrayList registeredDataList = (ArrayList)StorageUtils
                                .getStoredData(m_eus, keyName);
                        if (registeredDataList != null) {
                            registeredDataList.clear();
                        }
                    }
                }
            }

            errorNo = 0;
            exitMessage = "Cache successfully cleared"; //$NON-NLS-1$
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger()
                        .log(8, CLASS_NAME, "execute()", //$NON-NLS-1$
                                "Exception caught: " //$NON-NLS-1$
                                + e.toString());
            }
            errorNo = 999;
            exitMessage = e.toString();
        }

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", //$NON-NLS-1$
                    "Completed"); //$NON-NLS-1$
        }

        ret.setCode(errorNo);
        ret.setDescription(exitMessage);

        return (ret);
    }

    /**
     * This task takes no configuration, so the base behaviour of refreshing m_eus is not run
     * either.
     */
    public final void restore(String config) {
    }
}
