/*
 * String map that CredentialStore reads and writes through; putting null removes the key.
 */
package br.com.calvenex.rota.auth

/**
 * Armazenamento chave -> valor INJETADO no [CredentialStore].
 */
interface KeyValue {
    fun get(key: String): String?
    fun put(key: String, value: String?) // null = apagar a chave
}
