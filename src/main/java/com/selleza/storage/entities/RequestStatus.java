package com.selleza.storage.entities;

public enum RequestStatus {
    /** Request is waiting to be picked up **/
    REQUEST_WAITING,
    /** Request was picked up and is not finished yet */
    REQUEST_IN_PROGRESS,
    /** Request finished with success */
    REQUEST_FINISHED,
    /** Request finished with errors */
    REQUEST_FINISHED_ERRORS;
}
