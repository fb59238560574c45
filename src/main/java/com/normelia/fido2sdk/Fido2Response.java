/*
 * Plain mutable holder for what an authenticator returns: the operation performed, the credential
 * data and a serverData string. Values are set through setters and read back through getters with
 * no checks.
 */
package com.normelia.fido2sdk;

import java.util.Map;

/**
 * FIDO認證器回應的資料結構
 */
public class Fido2Response {

    //執行的功能(註冊，認證，查詢，刪除)
    Operation operation;
    //認證器回應的fido 資料
    Credentials credentials;
    //serverData伺服器回傳的資料
    String serverData;
    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public String getServerData() {
        return serverData;
    }

    public void setServerData(String serverData) {
        this.serverData = serverData;
    }

    /**
     * Names the kind of call a response belongs to; nothing in this class sets it itself.
     */
    public enum Operation {
        REGISTRATION, AUTHENTICATION, QUERY, DELETE
    }

    /**
     * This method and getAuthenticationResponse return the same credentials field as
     * getCredentials, whatever operation is set.
     */
    public Credentials getRegistrationResponse() {
        return credentials;
    }
    public Credentials getAuthenticationResponse() {
        return credentials;
    }


    /**
     * Credential id and type, plus the extension outputs and response contents as maps from name
     * to value.
     */
    public static class Credentials {
        String id;
        String type;

        Map<String, Object> extensionsOutputs;
        Map<String, Object> response;
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Map<String, Object> getExtensionsOutputs() {
            return extensionsOutputs;
        }

        public void setExtensionsOutputs(Map<String, Object> extensionsOutputs) {
            this.extensionsOutputs = extensionsOutputs;
        }

        public Map<String, Object> getResponse() {
            return response;
        }

        public void setResponse(Map<String, Object> response) {
            this.response = response;
        }
    }

}
