// Stand-in for the object-storage SDK's STS credential provider (OSSStsTokenCredentialProvider in the
// Aliyun OSS Android SDK, not served): holds the temporary key pair and security token of an upload token.
package unnamed

class StsCredentialProvider(
    val accessKeyId: String?,
    val accessKeySecret: String?,
    val securityToken: String?
)
