/*
 * The name and email that a self-registration request must carry, checked when the request is
 * validated.
 */
package org.obnelor.core.auth.dto;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ClientSelfRegisterDto {

	@NotBlank
	private String name;
	@NotBlank
	@Email
	private String email;
}
