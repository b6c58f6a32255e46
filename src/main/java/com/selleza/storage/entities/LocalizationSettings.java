/*
 * Embedded localization preferences holding a language, a datetime format of up to 64 characters
 * and a timezone, each checked by validation annotations.
 */
package com.selleza.storage.entities;

import com.selleza.services.valdation.AvailableLanguage;
import com.selleza.services.valdation.AvailableTimezone;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Embedded(useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"language", "datetimeFormat", "timezone"})))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class LocalizationSettings {
    @AvailableLanguage
    String language;

    @Size(max = 64)
    String datetimeFormat;

    @AvailableTimezone
    String timezone;
}
