/*
 * In-memory plate/password pair with value equality and a toString that masks the password.
 */
package br.com.calvenex.rota.auth

/** Credenciais do login em memória (placa, senha). */
class Creds(val placa: String, val senha: String) {
    // toString mascarado: a senha nunca aparece.
    override fun toString(): String = "Creds(placa=$placa, senha=***)"
    override fun equals(other: Any?): Boolean =
        other is Creds && other.placa == placa && other.senha == senha
    /**
     * Uses the same fields as equals, so equal instances hash alike.
     */
    override fun hashCode(): Int = placa.hashCode() * 31 + senha.hashCode()
}
