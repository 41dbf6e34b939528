/*
 * Names a user or client store and tells whether it is read-only, as getProvider answers.
 */
package org.obnelor.core.auth.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProviderDetailsDto {

	private String name;
	private boolean readOnly;
}
