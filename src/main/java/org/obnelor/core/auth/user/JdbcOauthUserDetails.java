/*
 * Maps a user to its own table with a generated UUID key plus creation and modification times. The
 * copy constructor copies only the shared fields, so id, createdAt and modifiedAt start null, and
 * JPA fills id when the entity is persisted.
 */
package org.obnelor.core.auth.user;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

/**
 * A user row; the generated id stays when the user is renamed.
 */
@Entity
@Getter
@Setter
public class JdbcOauthUserDetails extends AbstractOLOauthUserDetails {

	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt;
	@Temporal(TemporalType.TIMESTAMP)
	private Date modifiedAt;

	public JdbcOauthUserDetails() {
	}

	public JdbcOauthUserDetails(OLOauthUserDetails user) {
		super(user);
	}
}
