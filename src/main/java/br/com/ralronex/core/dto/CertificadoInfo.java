/*
 * Describes a stored digital certificate: its content, file name, nickname, expiry, type, tax
 * identifier, validity and hash. Lombok generates accessors, a builder, both constructors, and
 * equals and hashCode over all eight fields.
 */
package br.com.ralronex.core.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CertificadoInfo {

    public static final String E_CNPJ = "e-CNPJ";
    public static final String E_CPF = "e-CPF";
    public static final String SSL = "SSL";


    private String content;
    private String filename;
    private String apelido;
    private LocalDateTime dataFimValidade;
    private String tipo;
    private String cnpjCpf;
    private Boolean valid;
    private String hash;

    /**
     * The type checks compare tipo exactly and case-sensitively, so a null or differently cased
     * tipo makes all three return false.
     */
    public boolean isECNPJ() {
        return E_CNPJ.equals(tipo);
    }

    public boolean isECPF() {
        return E_CPF.equals(tipo);
    }

    public boolean isSSL() {
        return SSL.equals(tipo);
    }

}
