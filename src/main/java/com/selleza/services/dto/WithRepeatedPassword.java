/*
 * Declares bean-validation rules for a password and its repeat, requiring a password of 10 to 72
 * characters.
 */
package com.selleza.services.dto;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;

public interface WithRepeatedPassword {
    @NotEmpty
    @Length(min = 10, max = 72)
    String getPassword();

    @NotEmpty
    String getPasswordRepeat();
}
