/*
 * Tests for SecurityUtils, which works out the current user from two sources. One is the Spring
 * Security context, which may hold a Keycloak authentication; the other is a JWT in the
 * X-Authorization header kept by HeaderContextHolder. A signed header token decides the user name,
 * id and display name, a service-account token defers to the username header, and without a header
 * the Keycloak or plain Spring authentication is used. Tokens are signed with an RSA realm key
 * generated for the run, and the Keycloak authentication carries a deployment that holds the
 * matching public key.
 */
package br.com.ralronex.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.core.context.HeaderContextHolder;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
import org.keycloak.adapters.rotation.HardcodedPublicKeyLocator;
import org.keycloak.adapters.springsecurity.account.SimpleKeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

class SecurityUtilsTest {

	/**
	 * One subject id shared by every token, so getUserId gives the same value whichever token
	 * supplied it.
	 */
	private static final UUID ID = UUID.randomUUID();
	/**
	 * Generated once per class load. The private key signs the header tokens, and the public key
	 * goes into deployment().
	 */
	private static final KeyPair REALM_KEYS = realmKeys();
	private static final String REALM_URL = "http://keycloak/realms/ralronex";

	@AfterEach
	void reset() {
		HeaderContextHolder.resetHeaders();
		SecurityContextHolder.clearContext();
	}

	/**
	 * Wraps the checked exception because this runs from a static field initializer.
	 */
	private static KeyPair realmKeys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Deployment with the realm's key and address given, so no Keycloak server is asked for them. */
	private static KeycloakDeployment deployment() {
		KeycloakDeployment deployment = new KeycloakDeployment() {
			@Override
			public String getRealmInfoUrl() {
				// The same value that token() sets as issuer, so the signed tokens name this
				// deployment's realm.
				return REALM_URL;
			}
		};
		deployment.setPublicKeyLocator(new HardcodedPublicKeyLocator(REALM_KEYS.getPublic()));
		return deployment;
	}

	private static String signed(AccessToken token) {
		// Produces the compact RS256-signed text that is placed in the header, with or without a
		// Bearer prefix.
		return new JWSBuilder().jsonContent(token).rsa256(REALM_KEYS.getPrivate());
	}

	private static AccessToken token(String username, String... realmRoles) {
		AccessToken token = new AccessToken();
		token.issuer(REALM_URL);
		token.type("Bearer");
		token.subject(ID.toString());
		token.setPreferredUsername(username);
		token.setName("Maria Silva");
		AccessToken.Access access = new AccessToken.Access();
		// Set.of throws IllegalArgumentException on duplicate elements, so each role may be passed
		// only once.
		Set.of(realmRoles).forEach(access::addRole);
		token.setRealmAccess(access);
		return token;
	}

	private static void authenticate(Authentication authentication) {
		SecurityContextHolder.getContext().setAuthentication(authentication);
	}

	private static void authenticateWithKeycloak(AccessToken token, KeycloakDeployment deployment) {
		// The raw token string is the value getToken returns; the refresh token, the id token and
		// the remaining parts are left null.
		var context = new RefreshableKeycloakSecurityContext(deployment, null, "raw-token", token, null, null, null);
		var account = new SimpleKeycloakAccount(new KeycloakPrincipal<>(token.getSubject(), context), Set.of(), context);
		// The false flag marks the authentication as non-interactive.
		authenticate(new KeycloakAuthenticationToken(account, false));
	}

	@Test
	void userComesFromHeaderToken() {
		HeaderContextHolder.setHeaders(Map.of("X-Authorization", "Bearer " + signed(token("maria"))));
		AccessToken service = token("servico");
		// The security context holds a different user, yet the header token decides the user name,
		// id and display name; getKeycloakContextToken still returns the context's own token.
		authenticateWithKeycloak(service, deployment());

		assertEquals("maria", SecurityUtils.getUsername());
		assertEquals("maria", SecurityUtils.getCurrentUserLogin());
		assertEquals(ID, SecurityUtils.getUserId());
		assertEquals("Maria Silva", SecurityUtils.getNomeUsuario());
		assertSame(service, SecurityUtils.getKeycloakContextToken().orElseThrow());
	}

	@Test
	void serviceAccountTakesUserFromUsernameHeader() {
		String jwt = signed(token("service-account-app", "service_account"));
		HeaderContextHolder.setHeaders(Map.of("X-Authorization", jwt, "username", "joao"));
		// The service_account realm role makes the user name come from the username header, and no
		// user id is taken from the token.
		authenticateWithKeycloak(token("service-account-app", "service_account"), deployment());

		assertEquals("joao", SecurityUtils.getUsername());
		assertNull(SecurityUtils.getUserId());
	}

	@Test
	void unreadableHeaderTokenFails() {
		HeaderContextHolder.setHeaders(Map.of("X-Authorization", "Bearer nao-e-um-jwt"));

		// Text that is not a JWT fails with this message even when nobody is authenticated.
		var error = assertThrows(IllegalStateException.class, SecurityUtils::getAccessToken);
		assertEquals("Erro ao obter o usuário do token de autorização", error.getMessage());

		// a token that the realm's key did not sign is refused
		HeaderContextHolder.setHeaders(Map.of("X-Authorization", new JWSBuilder().jsonContent(token("maria")).none()));
		authenticateWithKeycloak(token("servico"), deployment());
		// With a deployment in place, the unsigned header token makes getUsername fail rather than
		// fall back to the context user.
		assertThrows(IllegalStateException.class, SecurityUtils::getUsername);
	}

	@Test
	void keycloakAuthenticationGivesTokenAndUser() {
		AccessToken token = token("maria");
		// No header is set, so a null deployment is enough, and the context's token serves as both
		// the access token and the context token.
		authenticateWithKeycloak(token, null);

		assertSame(token, SecurityUtils.getAccessToken().orElseThrow());
		assertSame(token, SecurityUtils.getKeycloakContextToken().orElseThrow());
		assertEquals("raw-token", SecurityUtils.getToken());
		assertEquals("maria", SecurityUtils.getUsername());
		assertEquals(ID, SecurityUtils.getUserId());
	}

	@Test
	void plainSpringAuthenticationGivesNameAndRoles() {
		// With an empty security context, both the user name and the token are null.
		assertNull(SecurityUtils.getUsername());
		assertNull(SecurityUtils.getToken());

		var user = new User("ana", "senha", AuthorityUtils.createAuthorityList("ROLE_ADMIN"));
		// Plain Spring authentication supplies the UserDetails name and its roles, but no id and
		// no token.
		authenticate(new UsernamePasswordAuthenticationToken(user, "senha", user.getAuthorities()));

		assertEquals("ana", SecurityUtils.getUsername());
		assertNull(SecurityUtils.getUserId());
		assertNull(SecurityUtils.getToken());
		assertTrue(SecurityUtils.isAuthenticated());
		assertTrue(SecurityUtils.isCurrentUserInRole("ROLE_ADMIN"));
		assertFalse(SecurityUtils.isCurrentUserInRole("ROLE_USER"));
	}

	@Test
	void anonymousIsNotAuthenticatedAndRolesNeedUserDetails() {
		assertFalse(SecurityUtils.isAuthenticated());

		// An anonymous authentication does not count as authenticated, and its own authority does
		// not satisfy the role check.
		authenticate(new AnonymousAuthenticationToken("chave", "anonimo", AuthorityUtils.createAuthorityList(SecurityUtils.ROLE_ANONYMOUS)));
		assertFalse(SecurityUtils.isAuthenticated());
		assertFalse(SecurityUtils.isCurrentUserInRole(SecurityUtils.ROLE_ANONYMOUS));

		// A plain string principal with no authorities answers false for every role.
		authenticate(new UsernamePasswordAuthenticationToken("ana", "senha", List.of()));
		assertFalse(SecurityUtils.isCurrentUserInRole("ROLE_ADMIN"));
	}
}
