package com.evneto.chiyocast.data

/**
 * The service's REST API as the app uses it. Implemented by [ApiClient].
 */
interface BackendApi {
    suspend fun login(loginType: String, username: String, password: String): User
    suspend fun restore(): User?
    suspend fun news(): List<NewsItem>
    suspend fun organizations(): List<Organization>
    suspend fun projects(owner: ProjectOwner): List<ProjectSummary>
    suspend fun createProject(owner: ProjectOwner, name: String, description: String): ProjectSummary
    suspend fun project(id: Long): ProjectDetail
}
