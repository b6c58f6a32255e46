package com.selleza.services.dto;

import java.beans.ConstructorProperties;

import javax.validation.constraints.Email;
import javax.validation.constraints.Size;

import lombok.Value;

/**
 * Contact details for a device, limited as the stored Contact is (an update changes the contact
 * without checking it again).
 */
@Value
public class ContactCreateRequest {
    @Size(max = 256)
    String fullName;

    @Email
    @Size(max = 256)
    String email;

    @Size(max = 64)
    String phoneNumber;

    @Size(max = 4096)
    String note;

    @ConstructorProperties({"fullName", "email", "phoneNumber", "note"})
    public ContactCreateRequest(String fullName, String email, String phoneNumber, String note) {
        this.fullName = fullName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.note = note;
    }
}
