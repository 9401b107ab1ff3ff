/*
 * Declares a public class in the db package that has no members.
 */
package cc.calravo.db;

public class DalveRixDataBaseManager {
}
