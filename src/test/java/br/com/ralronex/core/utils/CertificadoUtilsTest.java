/*
 * Tests for CertificadoUtils built on PKCS#12 stores generated at run time. pkcs12 creates an EC
 * key and a self-signed certificate with the chosen subject and end of validity, stores them under
 * SENHA, and wraps the Base64 store in a CertificadoRequest with a separately chosen password. The
 * tests check how the subject becomes the type, nickname and CNPJ/CPF, how validity and hash are
 * reported, which errors a bad password or bad content raises, and that the signing key and chain
 * come back intact. pkcs12 also sets keyPair and certificate, so those fields describe the store
 * from the latest call.
 */
package br.com.ralronex.core.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.core.dto.CertificadoInfo;
import br.com.ralronex.core.dto.CertificadoKey;
import br.com.ralronex.core.dto.CertificadoRequest;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificadoUtilsTest {

	private static final String SENHA = "segredo";
	/**
	 * Truncated to whole seconds because certificate validity times carry no fractions, so the end
	 * date read back can equal this value exactly.
	 */
	private static final Instant FIM = Instant.now().plus(365, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);

	private KeyPair keyPair;
	private X509Certificate certificate;

	/** Um PKCS#12 autoassinado com o sujeito dado, protegido por SENHA. */
	private CertificadoRequest pkcs12(String subject, Instant notAfter, String password) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		keyPair = generator.generateKeyPair();
		X500Name name = new X500Name(subject);
		// Validity starts 730 days before the end, so even an end in the past still gives a start
		// earlier than the end.
		certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				Date.from(notAfter.minus(730, ChronoUnit.DAYS)), Date.from(notAfter), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		keyStore.load(null, null);
		// The store always uses SENHA, while the password argument only goes into the request, so
		// passing any other value creates a wrong-password case.
		keyStore.setKeyEntry("certificado", keyPair.getPrivate(), SENHA.toCharArray(), new Certificate[] { certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keyStore.store(out, SENHA.toCharArray());
		return new CertificadoRequest("certificado.p12", Base64.getEncoder().encodeToString(out.toByteArray()), password, true);
	}

	@Test
	void eCnpjInfo() throws Exception {
		// The common name holds a nickname and a document number separated by a colon, and with 14
		// digits after it the certificate is read as an e-CNPJ.
		CertificadoRequest request = pkcs12("CN=EMPRESA EXEMPLO LTDA:12345678000199, C=BR", FIM, SENHA);

		CertificadoInfo info = CertificadoUtils.getInfoByBase64(request);

		assertTrue(info.isECNPJ());
		assertEquals("EMPRESA EXEMPLO LTDA", info.getApelido());
		assertEquals("12345678000199", info.getCnpjCpf());
		// The expected end is the certificate's instant in the system default zone, which is the
		// zone getDataFimValidade is checked against.
		assertEquals(LocalDateTime.ofInstant(FIM, ZoneId.systemDefault()), info.getDataFimValidade());
		assertTrue(info.getValid());
		// The hash is the hex SHA-256 of the UTF-8 bytes of the Base64 text itself, not of the
		// decoded store.
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(request.getContentBase64().getBytes(StandardCharsets.UTF_8))), info.getHash());
	}

	@Test
	void eCpfWithElevenDigitsAndExpiredIsNotValid() throws Exception {
		// An end of validity one day ago makes getValid false, while the other information is
		// still read.
		CertificadoInfo info = CertificadoUtils.getInfoByBase64(
				pkcs12("CN=FULANO DE TAL:12345678901, C=BR", Instant.now().minus(1, ChronoUnit.DAYS), SENHA));

		// With eleven digits after the colon the certificate is classed as an e-CPF.
		assertTrue(info.isECPF());
		assertEquals("12345678901", info.getCnpjCpf());
		assertFalse(info.getValid());
	}

	@Test
	void sslTakesTheCommonNameAsApelido() throws Exception {
		// Without a colon in the common name and with OU=SSL, the type is SSL, the whole common
		// name becomes the nickname and there is no CNPJ/CPF.
		CertificadoInfo info = CertificadoUtils.getInfoByBase64(pkcs12("CN=www.exemplo.com.br, OU=SSL, C=BR", FIM, SENHA));

		assertTrue(info.isSSL());
		assertEquals("www.exemplo.com.br", info.getApelido());
		assertNull(info.getCnpjCpf());
	}

	@Test
	void infoFailsOnMissingOrWrongPasswordAndUnreadableContent() throws Exception {
		// An empty request password is refused with its own message, distinct from the one for a
		// wrong password.
		var empty = assertThrows(IllegalArgumentException.class,
				() -> CertificadoUtils.getInfoByBase64(pkcs12("CN=A:12345678901", FIM, "")));
		assertEquals("É obrigatório informar a senha do certificado", empty.getMessage());

		var wrong = assertThrows(IllegalArgumentException.class,
				() -> CertificadoUtils.getInfoByBase64(pkcs12("CN=A:12345678901", FIM, "errada")));
		assertEquals("Senha do certificado inválida", wrong.getMessage());

		// Base64 that decodes to plain text rather than a PKCS#12 store gives
		// IllegalStateException, not IllegalArgumentException, even with the right password.
		var garbage = new CertificadoRequest("x.p12", Base64.getEncoder().encodeToString("não é pkcs12".getBytes()), SENHA, false);
		var unreadable = assertThrows(IllegalStateException.class, () -> CertificadoUtils.getInfoByBase64(garbage));
		assertEquals("Não foi possível carregar as informações do certificado", unreadable.getMessage());
	}

	@Test
	void keysToSignAreTheStoredKeyAndChain() throws Exception {
		CertificadoKey key = CertificadoUtils.getKeysToSign(pkcs12("CN=EMPRESA:12345678000199", FIM, SENHA));

		// Matching algorithm and encoded bytes show that the returned key is the stored private
		// key.
		assertEquals(keyPair.getPrivate().getAlgorithm(), key.getPrivateKey().getAlgorithm());
		assertArrayEquals(keyPair.getPrivate().getEncoded(), key.getPrivateKey().getEncoded());
		// The chain holds only the self-signed certificate, because the store was written with a
		// one-element chain.
		assertArrayEquals(new Certificate[] { certificate }, key.getCertChain());

		// getKeysToSign reports a wrong password with the same message as getInfoByBase64.
		var wrong = assertThrows(IllegalArgumentException.class,
				() -> CertificadoUtils.getKeysToSign(pkcs12("CN=EMPRESA:12345678000199", FIM, "errada")));
		assertEquals("Senha do certificado inválida", wrong.getMessage());
	}
}
