package com.solmetro.gt.gfe.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An App's entry in the Services Registry: the App id (package name), the App
 * address (an activity, or the package name), the App name and the list of
 * ServiceItems the App offers.
 */
public class ServicesRegistryEntry implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String appAddress;
    private String appName;
    // An ArrayList, the only list class the registry's input stream accepts
    private ArrayList<ServiceItem> serviceItems;

    /**
     * @param appAddress the activity (or the package name) that serves the services
     * @param serviceItems the services offered
     */
    public ServicesRegistryEntry(String appAddress, List<ServiceItem> serviceItems) {
        this.appAddress = appAddress;
        if (serviceItems != null) {
            this.serviceItems = new ArrayList<ServiceItem>(serviceItems);
        }
    }

    public List<ServiceItem> getServiceItems() {
        return serviceItems;
    }

    public String getAppAddress() {
        return appAddress;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void updateAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Removes the service item with the same service id and version.
     *
     * @return true if such an item was found and removed
     */
    public boolean removeServiceItem(ServiceItem item) {
        if (serviceItems == null) {
            return false;
        }
        for (int i = 0; i < serviceItems.size(); i++) {
            ServiceItem current = serviceItems.get(i);
            if (current.getServiceId().equals(item.getServiceId())
                    && (current.getServiceVersion() == null ? item.getServiceVersion() == null
                            : current.getServiceVersion().equals(item.getServiceVersion()))) {
                serviceItems.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the service item with the same service id by the given one.
     *
     * @return true if such an item was found and replaced
     */
    public boolean updateServiceItem(ServiceItem item) {
        if (serviceItems == null) {
            return false;
        }
        for (int i = 0; i < serviceItems.size(); i++) {
            if (serviceItems.get(i).getServiceId().equals(item.getServiceId())) {
                serviceItems.set(i, item);
                return true;
            }
        }
        return false;
    }

    /**
     * A copy of the entry with its own list of service items.
     */
    @Override
    public Object clone() {
        try {
            ServicesRegistryEntry copy = (ServicesRegistryEntry) super.clone();
            if (serviceItems != null) {
                copy.serviceItems = new ArrayList<ServiceItem>(serviceItems);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
