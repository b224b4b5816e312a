// Stand-in for Play services' client API types (R8-renamed): a service, plain.
package api

interface ConnectionListener

interface FailureListener

interface ServiceClient
