package com.garsadex.vpn.network;

public final class IpAddressParser {
	
    private static int NUM_OF_BIT_PER_BYTE = 8;
    private static int MAX_NUM_OF_LONG_ADDRESS_BYTE = 4;
    
    /**
     * This method converts an IP address in xxx.xxx.xxx.xxx format to long format. e.g. long =
     * parseIpAddress("192.168.0.1");
     * 
     * @param ipAddress the address in dotted form
     * @return An long value that represents an IP address. Return -1 if the input cannot be
     *         parsed in xxx.xxx.xxx.xxx format
     */
    public static long parseIpAddress(String ipAddress) {
    	
        // Stays -1 unless all four parts parse, and every early return hands back this value.
        long finalAddress = -1;
        // Split the given string ipAddress up into four parts
        String[] ipStringParts = new String[MAX_NUM_OF_LONG_ADDRESS_BYTE];
        
        int firstDot = ipAddress.indexOf(".");
        
        int secondDot = ipAddress.indexOf(".", firstDot + 1);
        
        int thirdDot = ipAddress.indexOf(".", secondDot + 1);
        
        // A missing dot makes indexOf return -1, which fails these checks, and a leading dot is
        // rejected. Any text after the third dot, including more dots, goes into the last part.
        if ((firstDot != 0) && (secondDot > firstDot) && (thirdDot > secondDot)) {
            ipStringParts[0] = ipAddress.substring(0, firstDot);
            ipStringParts[1] = ipAddress.substring(firstDot + 1, secondDot);
            ipStringParts[2] = ipAddress.substring(secondDot + 1, thirdDot);
            ipStringParts[3] = ipAddress.substring(thirdDot + 1);
        } else {
            return finalAddress;
        }
        
        long[] ipLongParts = new long[MAX_NUM_OF_LONG_ADDRESS_BYTE];
        
        try {
            for (int i = 0; i < MAX_NUM_OF_LONG_ADDRESS_BYTE; i++) {
                // An empty or non-numeric part throws NumberFormatException, which is caught below
                // and gives -1. A part outside 0-255 gives -1 too.
                ipLongParts[i] = Long.parseLong(ipStringParts[i]);
                if (ipLongParts[i] < 0 || ipLongParts[i] > 255) {
                    return finalAddress;
                }
            }
            
            finalAddress = (ipLongParts[0] << (3 * NUM_OF_BIT_PER_BYTE)) + (ipLongParts[1] << (2 * NUM_OF_BIT_PER_BYTE))
                + (ipLongParts[2] << NUM_OF_BIT_PER_BYTE) + ipLongParts[3];
        } catch (NumberFormatException e) {

            return finalAddress;
        }
        
        
        return finalAddress;
    }
}
