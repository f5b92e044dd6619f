/*
 * Response type whose result is an Item of string fields, which starts as an empty Item rather
 * than null.
 */
package com.misalor.streaming.network.http.data;

public class GatewayUriData extends ResultData {

    public GatewayUriData() {
    }

    public Item getResult() {
        return result;
    }

    public void setResult(Item result) {
        this.result = result;
    }

    private Item result = new Item();

    /**
     * Plain string holder with public fields and no accessors; each field defaults to "", so
     * readers get an empty string rather than null for any value that was never set.
     */
    public static class Item {
        public String countryCode = "";
        public String languageCode = "";
        public String thinq1Uri = "";
        public String thinq2Uri = "";
        public String empUri = "";
        public String rtiUri = "";
        public String mediaUri = "";
        public String appLatestVer = "";
        public String appUpdateYn = "";
        public String appLink = "";
        public String uuidLoginYn = "";
        public String lineLoginYn = "";
        public String cictel = "";
        public String isSupportVideoYn = "";
        public String countryLangDescription = "";
        public String racUri = "";
    }

}
