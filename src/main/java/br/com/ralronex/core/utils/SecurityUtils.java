/*
 * Reads the current user's identity from Spring Security's SecurityContextHolder and Keycloak
 * tokens. getAccessToken is the hub: a token in HeaderContextHolder's X-Authorization slot takes
 * priority and is verified against the deployment of the current Keycloak authentication,
 * otherwise the Keycloak context token is used. getUsername and getUserId build on it and treat
 * tokens carrying the service_account realm role apart, where the username may come from forwarded
 * headers. The remaining checks read the Authentication directly.
 */
package br.com.ralronex.core.utils;

import br.com.ralronex.core.context.HeaderContextHolder;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
import org.keycloak.adapters.rotation.AdapterTokenVerifier;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.IDToken;
import org.keycloak.representations.JsonWebToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SecurityUtils {

	public static final String ROLE_ANONYMOUS = "ROLE_ANONYMOUS";
	public static final String SERVICE_ACCOUNT_IDENTIFIER = "service_account";

	/**
	 * Return o username do usuário que esta atualmente sendo usado.
	 *
	 * @return o username do usuário atual
	 */
	public static String getCurrentUserLogin() {
		return getUsername();
	}

	/**
	 * Return o username do usuário que esta atualmente sendo usado.
	 *
	 * @return o username do usuário atual
	 */
	@Nullable
	public static String getUsername() {
		Optional<AccessToken> accessToken = getAccessToken();

		// For a service account, whenever a header map exists its USERNAME entry is returned even
		// if that entry is null; only without a header map does it fall back to the token's
		// preferred username.
		if (isServiceAccount(accessToken)) {
			Map<String, String> headers = HeaderContextHolder.getHeaders();

			return headers != null
					? headers.get(HeaderContextHolder.USERNAME)
					: accessToken
					.map(IDToken::getPreferredUsername)
					.orElse(null);
		} else if (accessToken.isPresent()) {
			return accessToken.get().getPreferredUsername();
		} else {
			// Without any Keycloak token, falls back to the plain Spring Authentication name, so
			// non-Keycloak logins still yield a username.
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

			if (Objects.nonNull(authentication)) {
				return authentication.getName();
			} else {
				return null;
			}
		}
	}

	public static UUID getUserId() {
		Optional<AccessToken> accessToken = getAccessToken();

		// Service accounts get null rather than their token subject.
		if (isServiceAccount(accessToken)) {
			return null;
		} else {
			// UUID.fromString throws IllegalArgumentException if the token subject is not in UUID
			// form.
			return accessToken
					.map(JsonWebToken::getSubject)
					.map(UUID::fromString)
					.orElse(null);
		}
	}

	/**
	 * True only when the token exists, has realm access and that access lists the service_account
	 * role.
	 */
	private static boolean isServiceAccount(Optional<AccessToken> accessToken) {
		return accessToken
				.map(AccessToken::getRealmAccess)
				.map(realmAccess -> realmAccess.isUserInRole(SERVICE_ACCOUNT_IDENTIFIER))
				.orElse(false);
	}

	public static String getNomeUsuario(){
		return getAccessToken()
				.map(IDToken::getName)
				.orElse(null);
	}

	/**
	 * Return o usuário AccessToken do usuário atual. O token do X-Authorization só é aceito com a assinatura
	 * verificada pela chave do realm da autenticação Keycloak atual.
	 *
	 * @return AccessToken
	 */
	public static Optional<AccessToken> getAccessToken() {
		// Verifying the header token needs the deployment of a Keycloak authentication already in
		// the context; any failure, including a null or non-Keycloak authentication or a bad
		// signature, is wrapped in IllegalStateException.
		if (Objects.nonNull(HeaderContextHolder.getXAuthorizationToken())) {
			try {
				KeycloakAuthenticationToken keycloak = (KeycloakAuthenticationToken) SecurityContextHolder.getContext().getAuthentication();
				KeycloakDeployment deployment = ((RefreshableKeycloakSecurityContext) keycloak.getAccount().getKeycloakSecurityContext()).getDeployment();
				return Optional.of(AdapterTokenVerifier.verifyToken(HeaderContextHolder.getXAuthorizationToken(), deployment));
			} catch (Exception ex) {
				throw new IllegalStateException("Erro ao obter o usuário do token de autorização", ex);
			}
		}

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		if (auth instanceof KeycloakAuthenticationToken) {
			KeycloakAuthenticationToken token = (KeycloakAuthenticationToken) auth;
			return Optional.of(token.getAccount().getKeycloakSecurityContext().getToken());
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Retorna apenas o contexto de segurança do Keycloak caso contrário retorna Optional.empty()
	 *
	 * @return AccessToken
	 * @see Optional#empty()
	 */
	public static Optional<AccessToken> getKeycloakContextToken() {
		// Same as the second half of getAccessToken, ignoring any X-Authorization header.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		if (auth instanceof KeycloakAuthenticationToken) {
			KeycloakAuthenticationToken token = (KeycloakAuthenticationToken) auth;
			return Optional.of(token.getAccount().getKeycloakSecurityContext().getToken());
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Check se o usuário atual foi autenticado.
	 *
	 * @return verdadeiro se o usuário atual estiver autenticado
	 */
	public static boolean isAuthenticated() {
		// Authenticated means an Authentication exists and none of its authorities is
		// ROLE_ANONYMOUS, so Spring's anonymous authentication counts as not authenticated.
		SecurityContext securityContext = SecurityContextHolder.getContext();
		if (securityContext.getAuthentication() == null) {
			return false;
		}
		Collection<? extends GrantedAuthority> authorities = securityContext.getAuthentication().getAuthorities();
		if (authorities != null) {
			for (GrantedAuthority authority : authorities) {
				if (authority.getAuthority().equals(ROLE_ANONYMOUS)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Check se o usuário atual possui uma autoridade específica.
	 *
	 * @param authority o permissão para verificar
	 * @return verdadeiro se o usuário atual tiver a autoridade
	 */
	public static boolean isCurrentUserInRole(String authority) {
		SecurityContext securityContext = SecurityContextHolder.getContext();
		Authentication authentication = securityContext.getAuthentication();
		if (authentication != null) {
			// Any principal that is not a UserDetails yields false, whatever authorities the
			// Authentication itself holds.
			if (authentication.getPrincipal() instanceof UserDetails) {
				UserDetails springSecurityUser = (UserDetails) authentication.getPrincipal();
				// The argument must equal the stored authority text exactly, including any prefix.
				return springSecurityUser.getAuthorities().contains(new SimpleGrantedAuthority(authority));
			}
		}
		return false;
	}

	@Nullable
	public static String getToken() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		if (Objects.isNull(authentication)) {
			return null;
		}

		// Returns the raw token string only for a Keycloak principal and ignores the
		// X-Authorization header.
		if (authentication.getPrincipal() instanceof KeycloakPrincipal) {
			KeycloakPrincipal<?> keycloak = (KeycloakPrincipal<?>) authentication.getPrincipal();
			return keycloak.getKeycloakSecurityContext().getTokenString();
		}

		return null;
	}
}
