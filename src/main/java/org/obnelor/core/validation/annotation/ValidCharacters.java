/*
 * A Bean Validation constraint whose nested Validator checks a string against a single pattern. It
 * fits fields and parameters and carries the standard message, groups and payload members.
 */
package org.obnelor.core.validation.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.regex.Pattern;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * Refuses a value holding anything but letters, digits and . _ - @. Null is left to other
 * constraints.
 */
@Documented
@Constraint(validatedBy = ValidCharacters.Validator.class)
@Target({ ElementType.PARAMETER, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidCharacters {

	String message() default "contains invalid characters";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	class Validator implements ConstraintValidator<ValidCharacters, String> {

		/**
		 * \p{L} and \p{N} accept letters and digits of any script, not only ASCII. matches() tests
		 * the whole string, and * lets the empty string pass. For example, "user.one@host" passes
		 * and "a b" fails on the space.
		 */
		private static final Pattern VALID = Pattern.compile("[\\p{L}\\p{N}._@-]*");

		@Override
		public boolean isValid(String value, ConstraintValidatorContext context) {
			return value == null || VALID.matcher(value).matches();
		}
	}
}
