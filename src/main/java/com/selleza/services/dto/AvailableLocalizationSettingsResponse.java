/*
 * Exposes the JDK's ISO 639 language codes and time-zone IDs as a JSON response. Both collections
 * are computed once, when the class loads, and every instance's getters return those same shared
 * static collections.
 */
package com.selleza.services.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@JsonAutoDetect
public class AvailableLocalizationSettingsResponse {
    public static List<String> AVAILABLE_LANGUAGES =
            Arrays.asList(Locale.getISOLanguages());
    public static Set<String> AVAILABLE_TIMEZONES =
            ZoneId.getAvailableZoneIds();

    public List<String> getAvailableLanguages() {
        return AvailableLocalizationSettingsResponse.AVAILABLE_LANGUAGES;
    }

    public Set<String> getAvailableTimezones() {
        return AvailableLocalizationSettingsResponse.AVAILABLE_TIMEZONES;
    }
}
