// Stand-in for Play services' client API types: a service, plain.
package api

interface ConnectionListener

interface FailureListener

interface ServiceClient
