/*
 * Holds optional postal fields and coordinates of a device, with bean-validation limits on string
 * lengths and coordinate ranges. Setters and the no-argument constructor are package-only. The
 * all-arguments constructor names its parameters, so a mapper can build the object from
 * properties.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Physical location of a device, stored inside the device document.
 */
@Embedded(useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"street", "city", "postalCode", "country", "latitude", "longitude"})))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class Address {
    @Size(max = 256)
    String street;

    @Size(max = 128)
    String city;

    @Size(max = 32)
    String postalCode;

    @Size(max = 128)
    String country;

    // Both bounds are inclusive. A null value passes validation, so a device can have no
    // coordinates at all.
    @DecimalMin("-90") @DecimalMax("90")
    Double latitude;

    @DecimalMin("-180") @DecimalMax("180")
    Double longitude;
}
