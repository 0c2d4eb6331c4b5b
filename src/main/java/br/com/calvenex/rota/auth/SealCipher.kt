/*
 * Minimal cipher view: a single doFinal call and the IV it used.
 */
package br.com.calvenex.rota.auth

/**
 * Cifrador injetado no [CredentialStore]: o store grava o IV em claro e delega
 * a cifragem a esta instância.
 */
interface SealCipher {
    val iv: ByteArray
    fun doFinal(input: ByteArray): ByteArray
}
