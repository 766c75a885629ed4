// Stands in for the Realm Java SDK (io.realm) as an in-memory store: the Realm a migration is
// given. The in-memory store keeps no stored schema, so none is ever opened.
package io.realm

class DynamicRealm private constructor()
