package org.obnelor.core.auth.dto;

import java.util.Date;

import lombok.Data;

/**
 * Every field given must match; the dates bound the creation time.
 */
@Data
public class ClientSearchRequest {

	private String clientId;
	private String clientName;
	private Date createdFrom;
	private Date createdTo;
}
