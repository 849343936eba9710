package com.alvavex.svenbenny.serviceplus.pojos

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Folders as BackendFolders
import com.alvavex.fulfillmentkit.model.Issue

/** The backend's config, folders and issue, as the service hands them on. */
typealias AppConfig = ApplicationConfig
typealias Folders = BackendFolders
typealias ServicePlusIssue = Issue
