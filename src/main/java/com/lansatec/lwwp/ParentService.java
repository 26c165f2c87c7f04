package com.lansatec.lwwp;

/**
 * Interface for the parent service
 */
public interface ParentService {
    // Notifies the service of a change
    void postChange();
}
