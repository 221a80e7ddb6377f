/*
 * Callback that removes the attachment at a given list position.
 */
package com.elvania.crm;

public interface IRemoveAttach {

    void removeAttach(int pos);

}
