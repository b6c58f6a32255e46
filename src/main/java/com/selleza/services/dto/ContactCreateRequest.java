package com.selleza.services.dto;

import java.beans.ConstructorProperties;

import lombok.Value;

/**
 * Contact details for a device; the values are checked on the Contact built from them.
 */
@Value
public class ContactCreateRequest {
    String fullName;
    String email;
    String phoneNumber;
    String note;

    @ConstructorProperties({"fullName", "email", "phoneNumber", "note"})
    public ContactCreateRequest(String fullName, String email, String phoneNumber, String note) {
        this.fullName = fullName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.note = note;
    }
}
