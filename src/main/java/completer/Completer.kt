/*
 * Declares a completer and the resolver callback that receives one to bind.
 */
package completer

interface CompleterResolver { fun bindCompleter(completer: ResultCompleter): Any? }

class ResultCompleter
