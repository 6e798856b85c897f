/*
 * Loads a PKCS#12 keystore sent as Base64 text with its password and reads either the signing key
 * and chain or a certificate summary from it. Both public methods turn a wrong-password
 * IOException into IllegalArgumentException and any other load failure into IllegalStateException,
 * then use only the first alias. The summary path passes the subject CN to defineTipoCertificado,
 * which fills document, nickname and type on the shared builder before it is built.
 */
package br.com.ralronex.core.utils;

import br.com.ralronex.core.dto.CertificadoInfo;
import br.com.ralronex.core.dto.CertificadoKey;
import br.com.ralronex.core.dto.CertificadoRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;

import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

@Slf4j
@NoArgsConstructor
public final class CertificadoUtils {

    private static final String PKCS12 = "pkcs12";

    @SneakyThrows
    public static CertificadoKey getKeysToSign(CertificadoRequest request) {
        KeyStore keyStore = KeyStore.getInstance(PKCS12);

        // The same characters unlock both the keystore and the private key entry, so the file must
        // use one password for both.
        char[] pass = request.getPassword().toCharArray();
        byte[] content = Base64.getDecoder().decode(request.getContentBase64());
        ByteArrayInputStream certificadoStream = new ByteArrayInputStream(content);

        try {
            keyStore.load(certificadoStream, pass);
        } catch (IOException e) {
            // A wrong password is recognised only by this exact message text; any other message
            // becomes IllegalStateException.
            if ("keystore password was incorrect".equals(e.getMessage())) {
                throw new IllegalArgumentException("Senha do certificado inválida", e);
            }
            throw new IllegalStateException("Não foi possível carregar as informações do certificado", e);
        }

        // Whatever alias the enumeration yields first is used; an empty keystore makes nextElement
        // throw NoSuchElementException.
        String alias = keyStore.aliases().nextElement();
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pass);

        Certificate[] certChain = keyStore.getCertificateChain(alias);
        return new CertificadoKey(privateKey, certChain);
    }

    @SneakyThrows
    public static CertificadoInfo getInfoByBase64(CertificadoRequest request) {
        if (StringUtils.isEmpty(request.getPassword())) {
            throw new IllegalArgumentException("É obrigatório informar a senha do certificado");
        }

        byte[] content = Base64.getDecoder().decode(request.getContentBase64());
        ByteArrayInputStream certStream = new ByteArrayInputStream(content);
        KeyStore keyStore = KeyStore.getInstance(PKCS12);

        try {
            keyStore.load(certStream, request.getPassword().toCharArray());
        } catch (IOException e) {
            if ("keystore password was incorrect".equals(e.getMessage())) {
                throw new IllegalArgumentException("Senha do certificado inválida", e);
            }
            throw new IllegalStateException("Não foi possível carregar as informações do certificado", e);
        }

        String alias = keyStore.aliases().nextElement();

        X509Certificate x509 = (X509Certificate) keyStore.getCertificate(alias);

        String sujeito = x509.getSubjectX500Principal().getName();
        JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(x509);
        X500Name subject = certHolder.getSubject();
        // Takes the first CN attribute; a subject without CN fails at index 0 with
        // ArrayIndexOutOfBoundsException.
        RDN cn = subject.getRDNs(BCStyle.CN)[0];
        String valueCN = IETFUtils.valueToString(cn.getFirst().getValue());


        // Expiry and now are both taken in the JVM default zone, so valid is true only while the
        // notAfter instant is still ahead.
        LocalDateTime expiration = LocalDateTime.ofInstant(x509.getNotAfter().toInstant(), ZoneId.systemDefault());

        // The hash is SHA-256 hex of the Base64 text as received, not of the decoded bytes.
        CertificadoInfo.CertificadoInfoBuilder builder = CertificadoInfo.builder()
                .content(request.getContentBase64())
                .filename(request.getFilename())
                .dataFimValidade(expiration)
                .valid(expiration.isAfter(LocalDateTime.now()))
                .hash(DigestUtils.sha256Hex(request.getContentBase64()));

        defineTipoCertificado(builder, valueCN, sujeito);
        return builder.build();
    }

    /**
     * A CN of the form name:document is split on colons and only the first two parts are used;
     * e.g. NOME:12345678901 gives apelido NOME and an 11-character document, so E_CPF, while a
     * 14-digit document gives E_CNPJ. Without a colon, a subject containing SSL stores the whole
     * CN as apelido with type SSL; otherwise no type, document or nickname is set.
     */
    private static void defineTipoCertificado(CertificadoInfo.CertificadoInfoBuilder builder, String valueCN, String sujeito) {
        if (valueCN.contains(":")) {
            String document = valueCN.split(":")[1];
            String nome = valueCN.split(":")[0];
            builder.cnpjCpf(document).apelido(nome);

            // CPF possui 11 dígitos
            if (document.length() == 11) {
                builder.tipo(CertificadoInfo.E_CPF);
            } else {
                builder.tipo(CertificadoInfo.E_CNPJ);
            }
        } else if (sujeito.contains("SSL")) {
            builder.apelido(valueCN);
            builder.tipo(CertificadoInfo.SSL);
        }
    }
}
