/*
 * Callback reporting how much has been transferred so far out of the total.
 */
package com.elvania.crm.retrofit;

public interface ProgressListener {
    void transferred(long num, long total);
}
