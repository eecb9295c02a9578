package tech.galrotix.routex.models
