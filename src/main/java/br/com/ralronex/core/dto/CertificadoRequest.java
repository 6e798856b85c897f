/*
 * Carries an uploaded certificate as a file name, base64 content, password and save-password flag;
 * Lombok's toString leaves out the password.
 */
package br.com.ralronex.core.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class CertificadoRequest {

    private String filename;

    private String contentBase64;

    @ToString.Exclude
    private String password;

    private Boolean salvarSenha;

}
