// Runs after "var nuNota = ...; var sequencia = ...;" (InformarNumerosFogo.getPopUp).
// Asks ControlePneusSP.getUltimoNumerosFogo for the next free fire number, and on "Gerar" calls
// ControlePneusSP.gerarNumerosFogo for this note item and lists the numbers generated.
(function () {
    function campo(id) {
        return document.getElementById(id);
    }

    function mensagem(texto) {
        campo("nfMensagem").textContent = texto || "";
    }

    // Calls a service of the add-on with the attributes of <params/>; the answer's body goes to ok.
    function chamarServico(servico, params, ok) {
        var doc = document.implementation.createDocument(null, "serviceRequest", null);
        doc.documentElement.setAttribute("serviceName", servico);
        var corpo = doc.createElement("requestBody");
        var elemParams = doc.createElement("params");
        for (var nome in params) {
            if (params[nome] !== null && params[nome] !== undefined && params[nome] !== "") {
                elemParams.setAttribute(nome, params[nome]);
            }
        }
        corpo.appendChild(elemParams);
        doc.documentElement.appendChild(corpo);
        var req = new XMLHttpRequest();
        req.open("POST", "service?serviceName=" + encodeURIComponent(servico), true);
        req.setRequestHeader("Content-Type", "text/xml; charset=UTF-8");
        req.onload = function () {
            var resposta = req.responseXML;
            var erro = resposta ? resposta.getElementsByTagName("statusMessage")[0] : null;
            if (req.status !== 200 || !resposta || erro) {
                mensagem(erro ? erro.textContent : "Falha ao chamar " + servico + ".");
                return;
            }
            ok(resposta.getElementsByTagName("responseBody")[0] || resposta.documentElement);
        };
        req.onerror = function () {
            mensagem("Falha ao chamar " + servico + ".");
        };
        req.send(new XMLSerializer().serializeToString(doc));
    }

    function listar(codProd, nroInicial, qtd) {
        var corpo = campo("nfPneus").getElementsByTagName("tbody")[0];
        for (var i = 0; i < qtd; i++) {
            var linha = corpo.insertRow(-1);
            linha.insertCell(-1).textContent = String(nroInicial + i);
            linha.insertCell(-1).textContent = codProd;
        }
    }

    function proximoNumero() {
        chamarServico("ControlePneusSP.getUltimoNumerosFogo", {}, function (corpo) {
            campo("nfNroInicial").value = corpo.getAttribute("nroInicial") || "";
        });
    }

    campo("nfNuNota").textContent = nuNota;
    campo("nfSequencia").textContent = sequencia;
    proximoNumero();

    campo("nfGerar").onclick = function () {
        var codProd = campo("nfCodProd").value;
        var nroInicial = parseInt(campo("nfNroInicial").value, 10);
        var qtd = parseInt(campo("nfQtdNroFogo").value, 10);
        if (!codProd || isNaN(nroInicial) || isNaN(qtd)) {
            mensagem("Informe o produto, o número inicial e a quantidade.");
            return;
        }
        chamarServico("ControlePneusSP.gerarNumerosFogo", {
            nuNota: nuNota, sequencia: sequencia, codProd: codProd, nroInicial: nroInicial, qtdNroFogo: qtd
        }, function () {
            listar(codProd, nroInicial, qtd);
            mensagem(qtd + " número(s) de fogo gerado(s).");
            proximoNumero();
        });
    };
})();
