package br.com.ralronex.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.core.context.HeaderContextHolder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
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

	private static final UUID ID = UUID.randomUUID();

	@AfterEach
	void reset() {
		HeaderContextHolder.resetHeaders();
		SecurityContextHolder.clearContext();
	}

	private static AccessToken token(String username, String... realmRoles) {
		AccessToken token = new AccessToken();
		token.subject(ID.toString());
		token.setPreferredUsername(username);
		token.setName("Maria Silva");
		AccessToken.Access access = new AccessToken.Access();
		Set.of(realmRoles).forEach(access::addRole);
		token.setRealmAccess(access);
		return token;
	}

	private static void authenticate(Authentication authentication) {
		SecurityContextHolder.getContext().setAuthentication(authentication);
	}

	@Test
	void userComesFromHeaderToken() {
		HeaderContextHolder.setHeaders(Map.of("X-Authorization", "Bearer " + new JWSBuilder().jsonContent(token("maria")).none()));
		authenticate(new UsernamePasswordAuthenticationToken("outro", "senha"));

		assertEquals("maria", SecurityUtils.getUsername());
		assertEquals("maria", SecurityUtils.getCurrentUserLogin());
		assertEquals(ID, SecurityUtils.getUserId());
		assertEquals("Maria Silva", SecurityUtils.getNomeUsuario());
		assertEquals(Optional.empty(), SecurityUtils.getKeycloakContextToken());
	}

	@Test
	void serviceAccountTakesUserFromUsernameHeader() {
		String jwt = new JWSBuilder().jsonContent(token("service-account-app", "service_account")).none();
		HeaderContextHolder.setHeaders(Map.of("X-Authorization", jwt, "username", "joao"));

		assertEquals("joao", SecurityUtils.getUsername());
		assertNull(SecurityUtils.getUserId());
	}

	@Test
	void unreadableHeaderTokenFails() {
		HeaderContextHolder.setHeaders(Map.of("X-Authorization", "Bearer nao-e-um-jwt"));

		var error = assertThrows(IllegalStateException.class, SecurityUtils::getAccessToken);
		assertEquals("Erro ao obter o usuário do token de autorização", error.getMessage());
	}

	@Test
	void keycloakAuthenticationGivesTokenAndUser() {
		AccessToken token = token("maria");
		var context = new RefreshableKeycloakSecurityContext(null, null, "raw-token", token, null, null, null);
		var account = new SimpleKeycloakAccount(new KeycloakPrincipal<>(ID.toString(), context), Set.of(), context);
		authenticate(new KeycloakAuthenticationToken(account, false));

		assertSame(token, SecurityUtils.getAccessToken().orElseThrow());
		assertSame(token, SecurityUtils.getKeycloakContextToken().orElseThrow());
		assertEquals("raw-token", SecurityUtils.getToken());
		assertEquals("maria", SecurityUtils.getUsername());
		assertEquals(ID, SecurityUtils.getUserId());
	}

	@Test
	void plainSpringAuthenticationGivesNameAndRoles() {
		assertNull(SecurityUtils.getUsername());
		assertNull(SecurityUtils.getToken());

		var user = new User("ana", "senha", AuthorityUtils.createAuthorityList("ROLE_ADMIN"));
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

		authenticate(new AnonymousAuthenticationToken("chave", "anonimo", AuthorityUtils.createAuthorityList(SecurityUtils.ROLE_ANONYMOUS)));
		assertFalse(SecurityUtils.isAuthenticated());
		assertFalse(SecurityUtils.isCurrentUserInRole(SecurityUtils.ROLE_ANONYMOUS));

		authenticate(new UsernamePasswordAuthenticationToken("ana", "senha", List.of()));
		assertFalse(SecurityUtils.isCurrentUserInRole("ROLE_ADMIN"));
	}
}
