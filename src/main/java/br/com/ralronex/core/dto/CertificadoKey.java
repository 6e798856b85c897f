package br.com.ralronex.core.dto;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Chave privada e cadeia de certificados de um PKCS#12, para assinar com elas.
 */
@Getter
@AllArgsConstructor
public class CertificadoKey {

    private PrivateKey privateKey;

    private Certificate[] certChain;

}
