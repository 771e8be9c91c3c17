/*
 * Dispatches on a one-letter owner code, 'C' to the account enum, 'A' to the card enum and 'B' to
 * the debit enum, to convert transaction kinds and to pick the color pair, validation message and
 * choice array resource for each. Any other code gives null, {0, 0} or -1.
 */
package com.obnotec.model.types;

import com.obnotec.R;

public abstract class TransactionTypes {

	public static interface CodedType {
		public char getValue();

		public int getIndex();
	}

	public static CodedType fromIndex(char type, int index) {
		CodedType result = null;

		if (type == 'C') {
			result = AccountTransactionType.fromIndex(index);
		} else if (type == 'A') {
			result = CardTransactionType.fromIndex(index);
		} else if (type == 'B') {
			result = DebitTransactionType.fromIndex(index);
		}

		return result;
	}

	/**
	 * A null value gives the owner's default kind, but a non-null value that does not parse gives
	 * null, not the default: fromValue('C', "X") returns null.
	 */
	public static CodedType fromValue(char type, Object value) {
		CodedType result = null;

		if (type == 'C') {
			result = (value == null ? defaultFor(type) : AccountTransactionType.parse(value));
		} else if (type == 'A') {
			result = (value == null ? defaultFor(type) : CardTransactionType.parse(value));
		} else if (type == 'B') {
			result = (value == null ? defaultFor(type) : DebitTransactionType.parse(value));
		}

		return result;
	}

	/**
	 * Returns a base and a dark color resource; unmatched values, including null since matches
	 * then fails, fall to the expense colors, and 'B' always gets the payment colors regardless of
	 * value.
	 */
	public static int[] colorsFor(char type, Object value) {
		if (type == 'C') {
			if (AccountTransactionType.RECEITA.matches(value)) {
				return new int[] { R.color.trs_receita, R.color.trs_receita_dark };
			} else if (AccountTransactionType.TRANSFERENCIA.matches(value)) {
				return new int[] { R.color.trs_transf, R.color.trs_transf_dark };
			} else {
				return new int[] { R.color.trs_despesa, R.color.trs_despesa_dark };
			}
		} else if (type == 'A') {
			if (CardTransactionType.RECEITA.matches(value)) {
				return new int[] { R.color.ctc_receita, R.color.ctc_receita_dark };
			} else if (CardTransactionType.TRANSFERENCIA.matches(value)) {
				return new int[] { R.color.trs_transf, R.color.trs_transf_dark };
			} else if (CardTransactionType.PAGAMENTO.matches(value)) {
				return new int[] { R.color.ctc_pagamento, R.color.ctc_pagamento_dark };
			} else {
				return new int[] { R.color.ctc_despesa, R.color.ctc_despesa_dark };
			}
		} else if (type == 'B') {
			return new int[] { R.color.ctc_pagamento, R.color.ctc_pagamento_dark };
		}

		return new int[] { 0, 0 };
	}

	private static CodedType defaultFor(char ref) {
		if (ref == 'C') {
			return AccountTransactionType.DESPESA;
		} else if (ref == 'A') {
			return CardTransactionType.DESPESA;
		} else if (ref == 'B') {
			return DebitTransactionType.RECEITA;
		} else {
			return null;
		}
	}

	/**
	 * Returns a string resource id, or -1 when there is no error: transfers with account or card
	 * types need a count of at least 2, debit transfers at least 1; non-transfer kinds never
	 * produce an error.
	 */
	public static int errorFor(char type, Object value, int count) {
		if (type == 'C') {
			if (AccountTransactionType.TRANSFERENCIA.matches(value) && count < 2) {
				return R.string.error_mais_uma_conta_transferencia;
			}
		} else if (type == 'A') {
			if (CardTransactionType.TRANSFERENCIA.matches(value) && count < 2) {
				return R.string.error_mais_uma_conta_transferencia;
			}
		} else if (type == 'B') {
			if (DebitTransactionType.TRANSFERENCIA.matches(value) && count < 1) {
				return R.string.error_mais_uma_conta_debito_pagamento;
			}
		}

		return -1;
	}

	public static int arrayFor(char ref) {
		if (ref == 'C') {
			return R.array.tipoTransacao;
		} else if (ref == 'A') {
			return R.array.tipoTransacaoCartao;
		} else if (ref == 'B') {
			return R.array.tipoTransacaoPagamento;
		} else {
			return -1;
		}
	}
}
