/*
 * Holds the attributes of one incoming request (consumer and provider ids, consumer version,
 * headers, form data, body, path, client info) so canary routing can read them later. Instances
 * come only from the nested Builder, because the constructor is private. The built object keeps
 * the same map instances the builder held; no copy is made, so later changes through the builder
 * or through the getters are seen by every holder.
 */
package com.miroro.aloha.canary.request;

import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class StrategyRequest {

    /**
     * Set once at construction; the remaining scalar fields are not final, but no setter exists,
     * so they also stay as built.
     */
    private final String consumerServiceId;

    private String consumerVersion;


    private String providerServiceId;

    private final MultiValueMap<String, String> headers;

    private final MultiValueMap<String, String> formData;
    
    private String body;
    
    private String path;
    
    private String clientInfo;

    private StrategyRequest(String consumerServiceId, String consumerVersion, String providerServiceId,
                                MultiValueMap<String, String> headers, MultiValueMap<String, String> formData,
                                String body, String path, String clientInfo) {

        this.consumerServiceId = consumerServiceId;
        this.consumerVersion = consumerVersion;
        this.providerServiceId = providerServiceId;

        this.headers = headers;
        this.formData = formData;
        this.body = body;
        this.path = path;
        this.clientInfo = clientInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts with empty LinkedMultiValueMaps, so callers can add headers or form entries without
     * supplying a map first.
     */
    public static class Builder {
        private String consumerServiceId;
        private String consumerVersion;

        private String providerServiceId;

        private MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        private MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        private String body;
        private String path;
        private String clientInfo;

        private Builder() {
        }

        public Builder consumerServiceId(String consumerServiceId) {
            this.consumerServiceId = consumerServiceId;
            return this;
        }

        public Builder consumerVersion(String consumerVersion) {
            this.consumerVersion = consumerVersion;
            return this;
        }

        public Builder providerServiceId(String providerServiceId) {
            this.providerServiceId = providerServiceId;
            return this;
        }

        /**
         * A null argument keeps the current map, so earlier added headers survive; any other map
         * replaces them entirely.
         */
        public Builder headers(MultiValueMap<String, String> headers) {
            if(null != headers){
                this.headers = headers;
            }
            return this;
        }

        /**
         * setAll gives each key exactly one value and drops values already stored for that key.
         * For example, adding {"a":"2"} over a:["1"] leaves a:["2"].
         */
        public Builder addHeaders(Map<String, String> headers) {
            if(null !=headers) {
                this.headers.setAll(headers);
            }
            return this;
        }
        
        /**
         * putAll replaces the whole value list of each key that is given, rather than appending to
         * it.
         */
        public Builder addMultiHeaders(Map<String, List<String>> headers) {
            if(null !=headers) {
                this.headers.putAll(headers);
            }
            return this;
        }
        
        /**
         * Appends to the key's list, so repeated calls with the same key keep every value.
         */
        public Builder addHeader(String key, String value) {
            this.headers.add(key, value);
            return this;
        }


        /**
         * Unlike headers(), there is no null guard here, so passing null leaves the built request
         * with null form data.
         */
        public Builder formData(MultiValueMap<String, String> formData) {
            this.formData = formData;
            return this;
        }

        public MultiValueMap<String, String> getFormData() {
            return formData;
        }


        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder path(String url) {
            this.path = url;
            return this;
        }

        public Builder clientInfo(String clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }
        
        /**
         * Passes the builder's map references straight through, so one builder reused for several
         * builds yields requests that share headers and form data.
         */
        public StrategyRequest build() {

            return new StrategyRequest(this.consumerServiceId, this.consumerVersion, this.providerServiceId,
                                           this.headers, this.formData, this.body, this.path, this.clientInfo);

        }
    }

    public String getConsumerServiceId() {
        return this.consumerServiceId;
    }

    public String getProviderServiceId() {
        return this.providerServiceId;
    }

    public MultiValueMap<String, String> getFormData() {
        return this.formData;
    }



    public String getConsumerVersion() {
        return this.consumerVersion;
    }

    public MultiValueMap<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public String getPath() {
        return path;
    }
    
    public String getClientInfo() {
        return clientInfo;
    }

}
