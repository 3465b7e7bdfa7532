/*
 * Has no state, so instances differ only by identity.
 */
package no.evlelio.hier.model;

class OuterRowHandle
{
}
