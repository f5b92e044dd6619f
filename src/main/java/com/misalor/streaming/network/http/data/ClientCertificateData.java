/*
 * Carries a certificate response as a ResultData subclass whose nested Result holds a PEM
 * certificate string and a list of subscriptions.
 */
package com.misalor.streaming.network.http.data;

public class ClientCertificateData extends ResultData {

    protected Result result = new Result();

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        private String certificatePem = "";
        private String[] subscriptions;


        public String getCertificatePem() {
            return certificatePem;
        }

        /**
         * The getter and setter both clone the array, so callers and this object never share one;
         * null passes through as null, and the shallow copy is enough because String elements are
         * immutable.
         */
        public String[] getSubscriptions() {
            return subscriptions != null ? subscriptions.clone() : null;
        }

        public void setCertificatePem(String certificatePem) {
            this.certificatePem = certificatePem;
        }

        public void setSubscriptions(String[] subscriptions) {
            this.subscriptions = subscriptions != null ? subscriptions.clone() : null;
        }
    }
}
