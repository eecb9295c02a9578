package tech.galrotix.routex.models

import kotlinx.serialization.json.Json

/**
 * The Json configuration shared by every Routex model, request and response. Default settings:
 * unknown keys are refused, and properties left at their default (null, false) are not written.
 */
internal val routexJson: Json = Json
