/*
 * Forwards the access token and request map unchanged to the repository's identifySeal call,
 * returning its result.
 */
package com.obmeren.identify

import java.util.HashMap

suspend fun sealIdentyCall(
    viewModel: IdentyViewModel,
    accessToken: String,
    body:HashMap<String,String>
) = viewModel.cameraRepository.identifySeal(accessToken, body)
