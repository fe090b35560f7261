/*
 * Stand-in for Amazon's In-App Purchasing user data answer
 * (com.amazon.device.iap.model.UserDataResponse).
 */
package com.amazon.device.iap.model;

public class UserDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;

    public UserDataResponse(RequestStatus requestStatus) {
        mRequestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }
}
