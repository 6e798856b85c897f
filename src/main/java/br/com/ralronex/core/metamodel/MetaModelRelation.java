package br.com.ralronex.core.metamodel;

/**
 * Possíveis relações que um attribute pode conter entre 
 * esta e uma tabela auxiliar
 */
public enum MetaModelRelation {
	NONE,
	EMBEDDED,
	ONE_TO_MANY,
	MANY_TO_ONE,
	ONE_TO_ONE,
	MANY_TO_MANY
}
