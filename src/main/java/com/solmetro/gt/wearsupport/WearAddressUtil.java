/*
 * Builds and parses wear addresses of the form "!!GDWEAR!!NODE_S!!<node>NODE_E!!<rest>", where
 * both marker strings are eight characters long and the prefix is ten.
 */
package com.solmetro.gt.wearsupport;

/**
 * Utility class to assist with wear related address handling
 */
public final class WearAddressUtil {
    public static boolean isGdWearAddress(String address){
        if ( address == null ) return false;
        else if(address.startsWith("!!GDWEAR!!")) return true;
        else return false;
    }

    private static boolean hasNodeMarkers(String address){
        if ( address == null ) return false;
        else if ( address.contains("NODE_S!!") && address.contains("NODE_E!!")) return true;
        else return false;
    }

    /**
     * Existing markers have their node replaced, and everything before "NODE_E!!" is discarded.
     * "!!GDWEAR!!NODE_S!!oldNODE_E!!app" with "n2" gives "!!GDWEAR!!NODE_S!!n2NODE_E!!app".
     * Otherwise a leading "!!GDWEAR!!" is removed so the prefix is not doubled.
     */
    public static String addNodeId(String address, String nodeId){
        if(hasNodeMarkers(address)){
            String after = address.substring(address.indexOf("NODE_E!!")+8);
            return "!!GDWEAR!!NODE_S!!" + nodeId + "NODE_E!!" + after;
        } else {
            if(address.startsWith("!!GDWEAR!!"))
                address = address.substring(10);
            return "!!GDWEAR!!NODE_S!!" + nodeId + "NODE_E!!" + address;
        }
    }


    public static String stripNodeMarker(String address){
        return address.substring(address.indexOf("NODE_E!!")+8);
    }

    public static String extractNodeId(String address){
        if(!hasNodeMarkers(address)) return null;
        else {
            // Returns the text between the two markers, starting eight characters past "NODE_S!!".
            return address.substring(address.indexOf("NODE_S!!")+8,address.indexOf("NODE_E!!"));
        }
    }

    /**
     * A folder name for an address or request id: each character other than a letter, digit, '.',
     * '_' or '-' becomes '_'.
     */
    public static String toFolderName(String id){
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
