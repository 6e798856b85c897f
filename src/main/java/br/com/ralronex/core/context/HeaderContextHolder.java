/*
 * Keeps each thread's request headers in a case-insensitive map held by an inheritable
 * thread-local, so any code on that thread can read them without passing them along. A caller
 * installs the map with setHeaders, may add entries with addHeader, and clears it with
 * resetHeaders. The getters read fixed header names from that map and return empty, null or ""
 * when no map is set.
 */
package br.com.ralronex.core.context;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.NamedInheritableThreadLocal;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Essa classe visa salvar as informações adicionais que devem ser levadas em
 * uma requisição de negócio.
 */
public class HeaderContextHolder {

	/**
	 * Being inheritable, threads started while a map is set begin with that same map object, so
	 * their additions show up in the parent too.
	 */
	private static final ThreadLocal<Map<String, String>> INHERITABLE_HEADER_HOLDER = new NamedInheritableThreadLocal<>("Header Context Holder");

	public static final String X_FORWARDED_HOST = "x-forwarded-host";

	public static final String X_FORWARDED_FOR = "X-FORWARDED-FOR";
	public static final String REMOTE_ADDRESS = "REMOTE_ADDRESS";

	public static final String X_AUTHORIZATION = "X-AUTHORIZATION";
	// Variante antiga do header, com underscore
	static final String X_AUTHORIZATION_LEGACY = "X_AUTHORIZATION";

	public static final String USERNAME = "username";

	public static final String APP_APPLICATION = "X-APP-Application";
	public static final String APP_MODULO = "X-APP-Modulo";
	public static final String APP_ENVIRONMENT = "X-APP-Environment";
	public static final String APP_TENANT_ID = "X-APP-Tenant-ID";

	public static void resetHeaders() {
		INHERITABLE_HEADER_HOLDER.remove();
	}

	public static void setHeaders(Map<String, String> headers) {
		// Copying into a case-insensitive map lets "x-app-tenant-id" be found by APP_TENANT_ID,
		// and later changes to the caller's map stay out.
		var map = new LinkedCaseInsensitiveMap<String>();
		map.putAll(headers);
		INHERITABLE_HEADER_HOLDER.set(map);
	}

	/**
	 * Needs a map already installed on this thread by setHeaders; otherwise get() returns null.
	 */
	public static void addHeader(String key, String value) {
		INHERITABLE_HEADER_HOLDER.get().put(key, value);
	}

	public static Map<String, String> getHeaders() {
		return INHERITABLE_HEADER_HOLDER.get();
	}

	/**
	 * A non-blank X-FORWARDED-FOR wins; otherwise REMOTE_ADDRESS is returned, which may be null.
	 */
	public static String getRemoteAddress() {
		var headers = getHeaders();
		if (nonNull(headers)) {
			var remoteAddr = headers.get(X_FORWARDED_FOR);
			if (StringUtils.isNotBlank(remoteAddr)) {
				return remoteAddr;
			}
			return headers.get(REMOTE_ADDRESS);
		}
		return "";
	}

	@Nullable
	public static String getXAuthorization() {
		var headers = getHeaders();
		if (isNull(headers)) {
			return null;
		}
		// The legacy name is used only when X-AUTHORIZATION is absent.
		return ObjectUtils.defaultIfNull(headers.get(X_AUTHORIZATION), headers.get(X_AUTHORIZATION_LEGACY));
	}

	@Nullable
	public static String getXAuthorizationToken() {
		var token = getXAuthorization();
		if (isNull(token)) {
			return null;
		}
		// Every "Bearer " occurrence is removed, so "Bearer abc" gives "abc" and a bare "abc"
		// stays unchanged.
		return token.replace("Bearer ", "");
	}

	//region CONFIGURATIONS

	public static Optional<String> getApplication() {
		return Optional.ofNullable(getHeaders()).map(headers -> headers.get(APP_APPLICATION));
	}

	public static Optional<String> getAppEnvironment() {
		return Optional.ofNullable(getHeaders()).map(headers -> headers.get(APP_ENVIRONMENT));
	}

	public static Optional<String> getAppModulo() {
		return Optional.ofNullable(getHeaders()).map(headers -> headers.get(APP_MODULO));
	}

	public static Optional<String> getAppTenantId() {
		return Optional.ofNullable(getHeaders()).map(headers -> headers.get(APP_TENANT_ID));
	}

	//endregion

}
