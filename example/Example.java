/*
 * Command-line example that reads a PKCS#12 file, passes its Base64 text and password to
 * CertificadoUtils twice, once for the certificate details and once for the signing key, and
 * prints a summary. Argument and state errors raised by those calls end the run with their message
 * and exit status 1; any other exception leaves main unhandled.
 */
import br.com.ralronex.core.dto.CertificadoInfo;
import br.com.ralronex.core.dto.CertificadoKey;
import br.com.ralronex.core.dto.CertificadoRequest;
import br.com.ralronex.core.utils.CertificadoUtils;
import br.com.ralronex.core.utils.DateUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Exemplo: lê um arquivo PKCS#12 e mostra as informações do certificado.
 * Uso: java -cp CLASSPATH example/Example.java arquivo.p12 senha
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[0]);
		// The first argument is the required file path. The whole file is read into memory and
		// Base64-encoded because the request carries the content as text, and a missing second
		// argument becomes an empty password.
		var request = new CertificadoRequest(file.getFileName().toString(),
				Base64.getEncoder().encodeToString(Files.readAllBytes(file)), args.length > 1 ? args[1] : "", false);
		try {
			CertificadoInfo info = CertificadoUtils.getInfoByBase64(request);
			CertificadoKey key = CertificadoUtils.getKeysToSign(request);
			System.out.println("Tipo: " + info.getTipo());
			System.out.println("Apelido: " + info.getApelido());
			System.out.println("CNPJ/CPF: " + info.getCnpjCpf());
			// The end of validity is printed in the day/month/year hour:minute:second form that
			// DateUtilsTest checks for formatDateTimeBr.
			System.out.println("Fim da validade: " + DateUtils.formatDateTimeBr(info.getDataFimValidade()));
			System.out.println("Válido: " + info.getValid());
			// Only the key's algorithm name is shown, not the key material.
			System.out.println("Algoritmo da chave: " + key.getPrivateKey().getAlgorithm());
		} catch (IllegalArgumentException | IllegalStateException e) {
			// The tests show a wrong password arriving as IllegalArgumentException and unreadable
			// content as IllegalStateException, so in either case the user sees only the message.
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
