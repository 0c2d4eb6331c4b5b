/*
 * Sends the login call through Api, adding the device description that DeviceInfo builds from the
 * context.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.net.Api
import br.com.calvenex.rota.net.ApiResult

fun loginRequest(usuario: String, senha: String, context: Context): ApiResult = Api.login(usuario, senha, DeviceInfo.aparelho(context))
