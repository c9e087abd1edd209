package expo.modules.passbylocation

import unnamed.HeadlessTaskService

// Keeps the app awake for one JS task when fixes must be handled with the app closed.
class PassbyTaskService : HeadlessTaskService()
