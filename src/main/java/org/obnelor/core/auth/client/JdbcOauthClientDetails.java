package org.obnelor.core.auth.client;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

/**
 * A client row; the generated id is apart from the client id.
 */
@Entity
@Getter
@Setter
public class JdbcOauthClientDetails extends AbstractOLOauthClientDetails {

	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	public JdbcOauthClientDetails() {
	}

	public JdbcOauthClientDetails(OLOauthClientDetails client) {
		super(client);
	}
}
